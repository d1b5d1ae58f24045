package fr.evlevel.android.fbxosapi.requestdata

/**
 * New value of a home automation endpoint. Both kinds serialize as {"value": <value>}, whatever
 * type Gson is given, since the field is in the base class.
 */
sealed class HomeEndpointValueData(val value: Any) {
    class String(value: kotlin.String) : HomeEndpointValueData(value)

    class Boolean(value: kotlin.Boolean) : HomeEndpointValueData(value)
}
