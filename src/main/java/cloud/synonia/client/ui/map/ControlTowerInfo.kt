package cloud.synonia.client.ui.map

data class ControlTowerInfo(
    val airportCode: String?,
    val function: String?,
) {
    /** Returns a marker label like "ATC_EDDF_TWR" */
    fun label(): String {
        // Missing parts become question marks so the label keeps its three-part shape.
        val apt = airportCode ?: "????"
        val fn = function ?: "?????"
        return "ATC_${apt}_$fn"
    }
}
