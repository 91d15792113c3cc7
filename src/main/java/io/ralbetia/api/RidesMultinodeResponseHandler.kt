/*
 * Builds one standard-node proposition and a list of multinode propositions from a rides response.
 * It then either passes them straight to the success callback or first fetches fixed lines for the
 * same date, departure and destination and appends those. Request info and the multinode list both
 * come from reservation_info, while message and standard_node sit at the response root. The
 * failure callback is used only for the fixed-line request.
 */
package io.ralbetia.api

import io.ralbetia.models.backend.PDRTProposition
import io.ralbetia.models.backend.PPosition
import io.ralbetia.models.backend.PRequestInfo
import io.ralbetia.models.backend.interfaces.PRideProposition
import org.json.JSONObject
import java.util.Date

internal class RidesMultinodeResponseHandler(
        private val includeFixedLines: Boolean,
        private val manager: PAPIManager,
        private val dateTime: Date,
        private val departure: PPosition,
        private val destination: PPosition,
        private val success: (info: PRequestInfo, standardNodeProposition: PRideProposition, multinodePropositions: List<PRideProposition?>, message: String) -> Unit,
        private val failure: (errorMessage: String?, errorCode: Int?) -> Unit
) : (JSONObject) -> Unit {

    override fun invoke(jsonResponse: JSONObject) {
        val message = jsonResponse.getString("message")
        val requestInfoObject = jsonResponse.getJSONObject("reservation_info")
        val info = PRequestInfo(requestInfoObject)
        val propositionObject = jsonResponse.getJSONObject("standard_node") //CAN'T BE NULL !!
        val standardNodeProposition = PDRTProposition(propositionObject)
        // proposed_datetimes is read from reservation_info, not from the response root.
        val multinodePropositionsArray = requestInfoObject.getJSONArray("proposed_datetimes")
        val multinodePropositions = arrayListOf<PRideProposition?>()
        val length = multinodePropositionsArray.length()

        for (i in 0 until length) {
            val propObj = multinodePropositionsArray[i] as JSONObject
            val multinodeProposition = PDRTProposition(propObj)
            multinodePropositions.add(multinodeProposition)
        }

        if (includeFixedLines) {
            // In this branch success waits for the fixed-line call. Fixed lines are appended after
            // the multinode propositions, so 2 proposed datetimes and 3 fixed lines give a list of
            // 5 with the DRT ones first.
            manager.getFixedLines(dateTime, departure, destination, success = { fixedLines ->
                multinodePropositions.addAll(fixedLines)
                success(info, standardNodeProposition, multinodePropositions, message)
            }, failure = { error, code ->
                failure(error, code)
            })
        } else {
            success(info, standardNodeProposition, multinodePropositions, message)
        }
    }

}
