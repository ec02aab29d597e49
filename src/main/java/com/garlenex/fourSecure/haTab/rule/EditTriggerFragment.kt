/*
 * Inflates the rule-step layout that EditConditionFragment also uses, and connects its cancel
 * button to EditTriggerCancelListener. The fragment keeps no state of its own.
 */
package com.garlenex.fourSecure.haTab.rule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

/** Rule-trigger editor, started for a result; its cancel button asks before returning RESULT_CANCELED. */
class EditTriggerFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Same layout as EditConditionFragment, so a change to it affects both editors.
        val v = inflater!!.inflate(R.layout.fragment_edit_rule_step, container, false)
        v.findViewById<View>(R.id.cancel_button).setOnClickListener(EditTriggerCancelListener(this))
        return v
    }

    companion object {
        fun newInstance() = EditTriggerFragment()
    }
}
