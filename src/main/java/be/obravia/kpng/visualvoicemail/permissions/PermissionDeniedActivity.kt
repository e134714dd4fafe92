/*
 * Screen shown after the required permissions were refused, offering one more request. If every
 * permission is granted it opens StartActivity, otherwise the OS settings screen, and in both
 * cases it then finishes itself.
 */
package be.obravia.kpng.visualvoicemail.permissions

import android.widget.Button
import be.obravia.kpng.visualvoicemail.R
import be.obravia.kpng.visualvoicemail.activity.StartActivity
import be.obravia.kpng.visualvoicemail.core.CoreActivity
import co.selrania.android.ui.util.onClick
import com.tbruyelle.rxpermissions2.RxPermissions
import android.content.Intent

class PermissionDeniedActivity : CoreActivity() {

    override fun onCreate() {
        super.onCreate()
        setContentView(R.layout.permissions_activity_denied)
        supportActionBar?.setLogo(R.drawable.logo_small)

        val continueButton = findViewById<Button>(R.id.btnContinue)
        continueButton.onClick {
            // RxPermissions emits a single flag that is true only when all of REQUIRED_PERMISSIONS
            // are granted.
            RxPermissions(this).request(*Permissions.REQUIRED_PERMISSIONS)
                    .subscribe { granted ->
                        if (granted) { startActivity(Intent(this, StartActivity::class.java)) } else { openOSSettings() }
                        finish()}
        }
    }

}
