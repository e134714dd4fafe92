/*
 * First permission screen, whose continue button requests REQUIRED_PERMISSIONS. Full grant opens
 * StartActivity, and any refusal opens PermissionDeniedActivity for a second attempt.
 */
package be.obravia.kpng.visualvoicemail.permissions

import android.content.Intent
import android.widget.Button
import be.obravia.kpng.visualvoicemail.R
import be.obravia.kpng.visualvoicemail.activity.StartActivity
import be.obravia.kpng.visualvoicemail.core.CoreActivity
import co.selrania.android.ui.util.onClick
import com.tbruyelle.rxpermissions2.RxPermissions

class PermissionRequestActivity : CoreActivity() {

    override fun onCreate() {
        super.onCreate()
        setContentView(R.layout.permissions_activity_request)
        supportActionBar?.setLogo(R.drawable.logo_small)

        val continueButton = findViewById<Button>(R.id.btnContinue)
        continueButton.onClick {
            RxPermissions(this).request(*Permissions.REQUIRED_PERMISSIONS)
                    .subscribe { granted ->
                        if (granted) { startActivity(Intent(this, StartActivity::class.java)) } else { startActivity(Intent(this, PermissionDeniedActivity::class.java)) }
                        // Finishing in both branches removes this screen from the back stack, so
                        // the user cannot return to it.
                        finish()}
        }
    }



}
