/*
 * Greeting is a persisted entity for a recorded mailbox greeting, stored through GreetingsRepo.
 * Its kind is kept as an integer column, 0 for long and 1 for short: both setType overloads write
 * it, and getType, getMaxDurationMs and the repository's type query read it back. The audio lives
 * in the app's files directory under a name derived from the numeric id. The Selected,
 * HasGreetingsFlag and Dirty flags, together with that file, decide canBeEnabled.
 */
package be.obravia.kpng.visualvoicemail.data.database.model;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import co.selrania.android.orm.annotation.Column;
import co.selrania.android.orm.annotation.Entity;
import co.selrania.android.orm.annotation.PrimaryKey;
import co.selrania.android.orm.base.BaseEntity;

import java.io.File;

@Entity(name = "Greeting", repositoryClass = GreetingsRepo.class)
public class Greeting implements BaseEntity  {

    public enum GreetingType {
        LONG,
        SHORT
    }

    /**
     * Generated key held in a Java int, so it reads 0 until one is assigned; it also names the
     * audio file.
     */
    @Column
    @PrimaryKey(generate = true)
    private int id;
    @Column
    private String Name = "";
    @Column
    private String ServerId = "";
    @Column
    private Integer Type = 0;							// 0 = long, 1 = short
    @Column
    private Integer DurationS = 0;
    @Column
    private Boolean Selected = false;
    @Column
    private Boolean HasGreetingsFlag = false;
    @Column
    private Boolean Deleted = false;
    @Column
    private Boolean Dirty = false;

    /**
     * Short greetings are capped at 30000 ms, that is 30 seconds, whatever the configuration says.
     */
    private static final int MAX_DURATION_SHORT_MS = 30000;

    public Greeting() {
        super();
    }

    @Override
    public String getId() {
        // The int key is returned as its decimal string, e.g. 7 gives "7", which is the form the
        // repository compares ids in.
        return id + "";
    }

    /**
     * The Integer is unboxed into the int field, so null throws NullPointerException.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public Boolean hasAmrFile(Context context) {
        return getAmrFile(context).exists();
    }

    public File getAmrFile(Context context) {
        // Joins the files directory and getFilename(), e.g. id 7 resolves to greeting_7.amr inside
        // getFilesDir(); nothing is created on disk.
        return new File(context.getFilesDir() + File.separator + getFilename());
    }

    public String getFilename() {
        return "greeting_" + id + ".amr";
    }

    public String getServerId() {
        return this.ServerId;
    }

    public void setServerId(String serverId) {
        this.ServerId = serverId;
    }

    public Integer getDurationS() {
        return this.DurationS;
    }

    public void setDurationS(Integer duration) {
        this.DurationS = duration;
    }

    /**
     * Reads the same field as hasGreetingsFlag() below.
     */
    public Boolean HasGreetingsFlag() {
        return HasGreetingsFlag;
    }

    public void setHasGreetingsFlag(Boolean has) {
        this.HasGreetingsFlag = has;
    }

    public void setType(GreetingType type) {
        // A null type throws NullPointerException at the switch; each enum value maps to the
        // integer that getType decodes.
        switch(type) {
            case LONG:
                Type = 0;
                break;
            case SHORT:
                Type = 1;
                break;
        }
    }

    public Boolean IsSelected() {
        return Selected;
    }

    public void setIsSelected(Boolean selected) {
        Selected = selected;
    }

    public Boolean hasGreetingsFlag() {
        return HasGreetingsFlag;
    }

    public Boolean getIsDeleted() {
        return Deleted;
    }

    public void setIsDeleted(Boolean deleted) {
        Deleted = deleted;
    }

    public boolean isDirty() {
        return Dirty;
    }

    public void setIsDirty(boolean dirty) {
        Dirty = dirty;
    }

    public void setType(String type) {
        // Only "normal-greeting", after trimming and ignoring case, gives long; any other text,
        // e.g. "short-greeting" or "", gives short, and null throws on trim().
        if (type.trim().equalsIgnoreCase("normal-greeting"))
            this.Type = 0;
        else
            //short-greeting
            this.Type = 1;
    }

    /**
     * True only when the AMR file exists and the greeting is either dirty or not yet selected;
     * e.g. a downloaded, clean, selected greeting gives false, and a missing file always gives
     * false.
     */
    public Boolean canBeEnabled(Context context) {
        if (hasAmrFile(context)) {
            if (isDirty()) return true;
            return !Selected;
        }
        return false;
    }

    public int getMaxDurationMs(Context context) {
        // long greetings are limited by the configured length, short ones by a fixed maximum
        if (getType() == GreetingType.LONG) {
            // The configured length is taken as seconds, so 60 yields 60000 ms.
            return ConfigManager.getInstance(context).getConfig().mGreetingsLength * 1000;
        }
        return MAX_DURATION_SHORT_MS;
    }

    public GreetingType getType() {
        // Any stored value other than 0 reads back as SHORT.
        return Type == 0 ? GreetingType.LONG : GreetingType.SHORT;
    }

    public static String getTableName(){
        return "Greeting";
    }
}
