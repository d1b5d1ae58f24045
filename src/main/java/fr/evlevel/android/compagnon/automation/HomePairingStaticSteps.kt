/*
 * A base fragment shows a fixed text and a finish button that closes the pairing activity. Each
 * subclass only supplies the string resource for its text, as the Pir and Dws install steps do.
 */
package fr.evlevel.android.compagnon.automation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.evlevel.android.compagnon.R

/**
 * A last pairing step that only tells how to install the device; its button ends the pairing.
 */
abstract class HomePairingStaticStepFragment : Fragment() {
    /**
     * String resource id of the text, read in onViewCreated.
     */
    abstract val text: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.home_pairing_static_step, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.text).setText(text)
        view.findViewById<TextView>(R.id.button).apply {
            setText(R.string.home_pairing_finish)
            // finish ends the whole pairing activity, not only this step; a detached fragment has
            // no activity and does nothing.
            setOnClickListener { activity?.finish() }
        }
    }
}

class HomePairingStaticStepPirInstall : HomePairingStaticStepFragment() {
    override val text = R.string.home_pairing_pir_install
}

class HomePairingStaticStepDwsInstall : HomePairingStaticStepFragment() {
    override val text = R.string.home_pairing_dws_install
}
