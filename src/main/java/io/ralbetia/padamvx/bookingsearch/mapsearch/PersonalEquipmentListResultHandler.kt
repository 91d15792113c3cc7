package io.ralbetia.padamvx.bookingsearch.mapsearch

import androidx.appcompat.app.AlertDialog
import io.ralbetia.core.Ralbetia
import io.ralbetia.models.backend.PPersonalEquipment
import io.ralbetia.models.backend.PRestError
import io.ralbetia.padamvx.R
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.containAtLeastOnePRestError
import io.ralbetia.utils.isFullOfPRestError

internal class PersonalEquipmentListResultHandler(private val loading: AlertDialog, private val fragment: MapSearchFragment) : (HashMap<PPersonalEquipment, PRestError?>) -> Unit {

    /**
     * A delegate that is called as soon as the search request for personal
     * equipment is complete.
     *
     * @param results they are of type [HashMap] where the key is the [PPersonalEquipment] itself;
     * the value is a [PRestError].
     *
     * @return Nothing. The function only performs actions.
     */
    override fun invoke(results: HashMap<PPersonalEquipment, PRestError?>) {
        // The loading dialog is dismissed before any result is examined, so it closes whatever the
        // outcome.
        loading.dismiss()

        results.values.also {

            // requireActivity() throws when the fragment has no activity, so the error dialog is
            // shown only while one is attached.
            if (it.toList().containAtLeastOnePRestError() && fragment.activity != null) {

                Toolbox.showErrorDialog(
                        context = fragment.requireActivity(),
                        message = it.first { error -> error != null }!!.message,
                        positiveButtonText = fragment.getString(R.string.ACTION_OK)
                )
            }

            // The stored list holds every key in the map, failed ones included.
            if (!it.toList().isFullOfPRestError()) {
                // unless every equipment request failed
                Ralbetia.bookingSearchService.search.requestedPersonalEquipment =
                        results.keys.toList()
            }
        }
    }
}
