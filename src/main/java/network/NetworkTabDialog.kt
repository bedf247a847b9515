/*
 * Builds a list dialog from the current tab's loaded resource links and hands the tapped link to
 * the hosting activity to play.
 */
package network

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import browser.UIController
import com.belbefen.apps.chrome.R

/** The links the current tab loaded; the one tapped is played. */
class NetworkTabDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The hosting activity must implement UIController, or this cast throws.
        val ui = requireActivity() as UIController
        // With no current tab, or no resource list, the dialog shows an empty list rather than
        // failing.
        val requests = ui.tabModel.currentTab?.resources?.toTypedArray() ?: emptyArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.network_requests)
            .setItems(requests) { _, which -> ui.playMediaFromUrl(requests[which]) }
            .create()
    }

    companion object {
        fun newInstance() = NetworkTabDialog()
    }
}
