/*
 * Shows the settings screen and wires its buttons: two open WebActivity with a title and URL
 * passed as extras, one opens a chooser to send a support email that includes the device id, and
 * close behaves like back. Each transition is paired with custom animations, with right_enter used
 * when a web page opens and bottom_exit when this screen leaves.
 */
package com.elbeno.android.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.elbeno.android.R
import com.elbeno.android.domain.util.EXTRA_TITLE
import com.elbeno.android.domain.util.EXTRA_URL
import com.elbeno.android.domain.util.getDeviceId
import com.elbeno.android.ui.common.view.ShadowRoundLayout
import com.elbeno.android.ui.common.web.WebActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        initViews()
    }

    private fun initViews() {
        val closeBtn = findViewById<ImageView>(R.id.closeBtn)
        // Going through onBackPressed gives the close button the same exit animation as the system
        // back key.
        closeBtn.setOnClickListener { onBackPressed() }

        findViewById<ShadowRoundLayout>(R.id.howToUseBtn).apply {
            setOnClickListener {
                openWebPage(R.string.settings_how_to_use, "http://api.example/app/frontAndroid/howtouse_VI.html")
            }
        }

        findViewById<ShadowRoundLayout>(R.id.userAgreementBtn).apply {
            setOnClickListener {
                openWebPage(R.string.settings_user_agreement, "http://api.example/app/frontAndroid/policy.html")
            }
        }

        findViewById<ShadowRoundLayout>(R.id.contactBtn).apply {
            setOnClickListener {
                openEmailApp()
            }
        }
    }

    private fun openWebPage(title: Int, url: String) {
        val intent = Intent(this, WebActivity::class.java).apply {
            // The title arrives as a string resource id and is resolved here, so WebActivity
            // receives text.
            putExtra(EXTRA_TITLE, getString(title))
            putExtra(EXTRA_URL, url)
        }

        startActivity(intent)
        // Called right after startActivity so these animations apply to that transition, with
        // nothing used for this outgoing screen.
        overridePendingTransition(R.anim.right_enter, R.anim.nothing)
    }

    private fun openEmailApp() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            // ACTION_SENDTO with a mailto: URI limits matching apps to email clients, and the
            // recipient comes from EXTRA_EMAIL instead.
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
            putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text, getDeviceId(this@SettingsActivity)))
        }

        // The chooser asks the user to pick a mail app every time.
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)))
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Called after super so the custom exit animation applies to this screen closing.
        overridePendingTransition(R.anim.nothing, R.anim.bottom_exit)
    }
}
