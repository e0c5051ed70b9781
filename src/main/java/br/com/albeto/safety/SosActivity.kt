package br.com.albeto.safety

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import br.com.albeto.projection.R

/**
 * The fullscreen SOS alert: shown while an alert is in flight (countdown, sending, result).
 * Driven entirely by [SosAlert].
 *
 * An intent carrying [EXTRA_ACTION] (delivered to onCreate or onNewIntent) cancels the alert
 * ([ACTION_CANCEL]) or sends it immediately ([ACTION_SEND]).
 */
class SosActivity : Activity() {

    companion object {
        /** Intent extra naming the action to run on arrival. */
        const val EXTRA_ACTION = "albeto.sos.action"
        /** Cancels the alert, like the "ESTOU BEM" button. */
        const val ACTION_CANCEL = "cancel"
        /** Sends the alert immediately. */
        const val ACTION_SEND = "send"
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var txtTitle: TextView
    private lateinit var txtCountdown: TextView
    private lateinit var txtInfo: TextView
    private lateinit var txtTest: TextView
    private lateinit var btnImOk: Button
    private lateinit var btnSend: Button
    private lateinit var btnClose: Button

    /**
     * Held in one field so listen and stopListening receive the same instance; a lambda written
     * inline at each call would be a different object.
     */
    private val listener: (SosAlert.State) -> Unit = { show(it) }

    // Refreshes the countdown a few times per second while counting.
    private val tick = object : Runnable {
        override fun run() {
            val s = SosAlert.getState()
            if (s.phase == SosAlert.Phase.COUNTING) {
                txtCountdown.text = s.secondsLeft().toString()
                // A quarter-second cadence means the rounded-up seconds figure changes at most 250
                // ms after each whole-second boundary. The loop ends by itself once the phase
                // leaves COUNTING.
                handler.postDelayed(this, 250L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen and keep the screen on at the alert moment.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.sos_alert)

        txtTest = findViewById(R.id.sos_test)
        txtTitle = findViewById(R.id.sos_title)
        txtCountdown = findViewById(R.id.sos_countdown)
        txtInfo = findViewById(R.id.sos_info)
        btnImOk = findViewById(R.id.sos_im_ok)
        btnSend = findViewById(R.id.sos_send)
        btnClose = findViewById(R.id.sos_close)

        btnImOk.setOnClickListener { SosAlert.cancel() }
        btnSend.setOnClickListener { SosAlert.sendNow() }
        btnClose.setOnClickListener {
            SosAlert.dismiss()
            finish()
        }
        handleAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later getIntent sees this one, with its action extra
        // already removed by handleAction.
        setIntent(intent)
        handleAction(intent)
    }

    override fun onStart() {
        super.onStart()
        SosAlert.listen(listener)
    }

    override fun onStop() {
        SosAlert.stopListening(listener)
        // The tick is posted on the main looper, so it must be removed here or it keeps updating a
        // screen that is no longer visible.
        handler.removeCallbacks(tick)
        super.onStop()
    }

    /** Runs the action named by [EXTRA_ACTION]: cancel the alert or send it immediately. */
    private fun handleAction(i: Intent?) {
        when (i?.getStringExtra(EXTRA_ACTION)) {
            ACTION_CANCEL -> SosAlert.cancel()
            ACTION_SEND -> SosAlert.sendNow()
        }
        // Don't re-fire for an intent we have already consumed.
        i?.removeExtra(EXTRA_ACTION)
    }

    private fun show(s: SosAlert.State) {
        txtTest.visibility = if (s.test) View.VISIBLE else View.GONE
        // Cleared before every state change. A repeated COUNTING state then restarts one loop
        // instead of running two, and every other phase stops the loop.
        handler.removeCallbacks(tick)
        when (s.phase) {
            SosAlert.Phase.COUNTING -> {
                txtTitle.text = "Possível queda detectada"
                txtInfo.text = if (s.test)
                    "Modo teste: nenhum SMS será enviado."
                else
                    "Se você não tocar em ESTOU BEM, seus contatos de emergência recebem um SMS com a sua localização."
                txtCountdown.visibility = View.VISIBLE
                btnImOk.visibility = View.VISIBLE
                btnSend.visibility = View.VISIBLE
                btnClose.visibility = View.GONE
                handler.post(tick)
            }
            SosAlert.Phase.DONE -> {
                // Order matters: test wins over everything, and "pending && success" must be
                // checked before plain "pending" or it can never match.
                txtTitle.text = when {
                    s.test -> "Teste concluído"
                    s.pending && s.success -> "Alerta enviado — ainda tentando os outros contatos"
                    s.pending -> "Enviando alerta…"
                    s.success -> "Alerta enviado"
                    else -> "Alerta NÃO enviado"
                }
                txtInfo.text = s.result
                txtCountdown.visibility = View.GONE
                btnImOk.visibility = View.GONE
                btnSend.visibility = View.GONE
                btnClose.visibility = View.VISIBLE
            }
            // Nothing is left to show for a cancelled or idle alert, so the screen closes itself.
            SosAlert.Phase.CANCELLED, SosAlert.Phase.IDLE -> finish()
        }
    }
}
