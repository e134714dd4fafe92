/*
 * A dialog with no title that lists apps, showing each one's icon and name in rows built from the
 * AppInfo list given at construction, with a close button that cancels it. Rows are built in
 * onCreate after the layout is set, because addApps needs layoutApps to be found first.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.activity.util.AppInfo;

import java.util.ArrayList;

public class BlockDialog extends Dialog {
    private LinearLayout layoutApps;

    private ArrayList<AppInfo> apps;

    public BlockDialog(Context context, ArrayList<AppInfo> apps) {
        super(context);

        this.apps = apps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_block);

        layoutApps = findViewById(R.id.layout_blocking_apps);

        findViewById(R.id.btn_dialog_block_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        addApps();
    }

    private void addApps() {
        // Clears any earlier rows so that rebuilding the list never duplicates entries.
        layoutApps.removeAllViews();

        for (AppInfo app : apps) {
            // Inflated with a null parent, so the row is attached only by the addView call below.
            View view = getLayoutInflater().inflate(R.layout.dialog_block_listitem, null, false);

            ((ImageView)view.findViewById(R.id.img_blocking_app)).setImageDrawable(app.getAppIcon());
            ((TextView)view.findViewById(R.id.txt_blocking_app)).setText(app.getAppName());

            layoutApps.addView(view);
        }
    }
}
