package fr.evlevel.android.fbxosapi.entity

/**
 * A dashboard tile of a home automation node.
 *
 * @property type Kind of tile.
 * @property group Group (room) of the node, if any.
 * @property nodeId Node the tile shows.
 * @property mainLabel Title of the tile.
 * @property data Values shown on the tile, the main one first.
 */
public data class HomeTile(
    val type: TileType,
    val group: HomeGroup?,
    val nodeId: Long,
    val mainLabel: String?,
    val data: List<Data>
) {
    /**
     * Icon of the tile: the icon of its main value.
     */
    public fun mainIconUrl(): String? = data.firstOrNull()?.iconUrl()

    public enum class TileType {
        alarm_sensor,
        alarm_control,
        camera,
        light,
        info
    }

    /**
     * One value of a tile, described like a node endpoint.
     *
     * @property refresh Suggested polling period in ms, 0 when none.
     * @property boolValue True when the value is in its normal state.
     * @property value Current value, as text.
     * @property ui Display hints, as for an endpoint.
     * @property valueType How to read [value].
     * @property history Past values of the endpoint, if any.
     */
    public data class Data(
        val refresh: Long,
        val boolValue: Boolean,
        val value: String?,
        val ui: HomeNode.Endpoint.Ui?,
        val valueType: ValueType,
        val history: List<HomeNode.Endpoint.LogEntry>?
    ) {
        /**
         * Same value types as HomeNode.Endpoint.ValueType. The constant names are the JSON values.
         */
        public enum class ValueType {
            bool,
            int,
            float,
            void,
            string
        }

        /**
         * The value as text: the matching [HomeNode.Endpoint.Ui.statusTextRange] entry when there
         * is one, else the raw value, with the unit for numbers.
         */
        public fun printableValue(): String {
            val texts = ui?.statusTextRange
            if (texts != null && value != null) {
                when (valueType) {
                    ValueType.bool -> return texts[if (value.toBoolean()) 1 else 0]
                    ValueType.int, ValueType.float -> {
                        val range = ui?.range
                        if (range != null) {
                            return texts[getRangeIndex(range, value.toDouble())]
                        }
                    }
                    else -> {}
                }
            }
            return when (valueType) {
                ValueType.int, ValueType.float -> value + (ui?.unit ?: "")
                else -> value ?: ""
            }
        }

        /**
         * Icon URL for the value. A '%' in it is replaced by "on"/"off" for booleans, by the index
         * in [HomeNode.Endpoint.Ui.iconRange] for numbers and removed otherwise.
         */
        public fun iconUrl(): String? {
            val ui = ui ?: return null
            val iconUrl = ui.iconUrl
            if (iconUrl == null || !iconUrl.contains('%')) {
                return iconUrl
            }
            return when (valueType) {
                ValueType.bool -> iconUrl.replace("%", if (value != null && value.toBoolean()) "on" else "off")
                ValueType.int, ValueType.float -> {
                    val iconRange = ui.iconRange
                    var index: Int? = null
                    if (iconRange != null) {
                        index = getRangeIndex(iconRange, value?.toDouble() ?: return null)
                    }
                    iconUrl.replace("%", index.toString())
                }
                else -> iconUrl.replace("%", "")
            }
        }
    }
}
