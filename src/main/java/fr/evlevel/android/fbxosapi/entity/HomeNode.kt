package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * @property adapter Node ID of the coordinator.
 * @property category Node's category.
 * @property group Optional property that describes current node group, could be null.
 * @property iconUrl The URL of the icon.
 * @property id Node's identifier.
 * @property label Node's label (if any). When present, it should be preferred to the [name].
 * @property name Node's name (if any). When absent, the [label] should be used.
 * @property props Optional property that describes current node layout, could be empty.
 * @property showEndpoints List of root endpoints used as show endpoint for the node.
 * @property signalLinks List of endpoints of the node used as a signal.
 * @property slotLinks List of endpoints of the node used as a slot.
 * @property status Node's current status.
 * @property type Type of the node.
 */
public data class HomeNode(
    val adapter: Long?,
    val category: String?,
    val id: Long,
    val label: String?,
    val name: String?,
    val group: HomeGroup?,
    val iconUrl: String?,
    val props: Map<String, String>?,
    val showEndpoints: List<Endpoint>?,
    val signalLinks: List<Link>?,
    val slotLinks: List<Link>?,
    val status: Status?,
    val type: Type
) : Parcelable {

    /**
     * @property name Endpoint's name.
     * @property category Endpoint's category.
     * @property epType Endpoint's direction. Can be either signal or slot.
     * @property history List containing the history of states of this endpoint.
     * @property id Endpoint's identifier.
     * @property label Endpoint's label.
     * @property ui Description of the client interface.
     * @property value Endpoint's value.
     * @property valueType Endpoint's value type. It indicates how to interpret the
     *                     `value` property and the elements in the `history` property.
     * @property visibility Describe how this endpoint is shown in the user interface.
     */
    public data class Endpoint(
        val name: String,
        val category: String,
        val epType: Type,
        val history: List<LogEntry>?,
        val id: Long,
        val label: String,
        val ui: Ui?,
        val value: String?,
        val valueType: ValueType,
        val visibility: Visibility
    ) : Parcelable {
        //region Mem

        /**
         * @property timestamp Timestamp of the value.
         * @property value Endpoint's value at that time.
         */
        public data class LogEntry(
            val timestamp: Long,
            val value: Int
        ) : Parcelable {
            override fun describeContents(): Int {
                return 0
            }

            /**
             * The timestamp comes before the value, and createFromParcel reads them in that order.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeLong(timestamp)
                    writeInt(value)
                }
            }

            public companion object CREATOR : Parcelable.Creator<LogEntry> {
                override fun createFromParcel(source: Parcel): LogEntry {
                    return LogEntry(
                        timestamp = source.readLong(),
                        value = source.readInt()
                    )
                }

                override fun newArray(size: Int): Array<LogEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }
        //endregion

        //region Values

        /**
         * Converts a raw history value to a string; boolean values are stored as 0/1.
         */
        public fun getStringLogEntryValue(value: Int): String {
            // Only 1 maps to true. Any other stored value, such as 2, gives "false".
            return when (valueType) {
                ValueType._bool -> (value == 1).toString()
                else -> value.toString()
            }
        }

        /**
         * Resolves the icon URL for the given value. A '%' in the URL is replaced by
         * "on"/"off" for booleans, by the index in [Ui.iconRange] for numbers and removed otherwise.
         */
        public fun iconUrl(value: String? = this.value): String? {
            // Without a Ui there is no icon, even for a value that would otherwise resolve.
            val ui = ui ?: return null
            val iconUrl = ui.iconUrl
            // A URL with no '%' does not depend on the value and is returned unchanged.
            if (iconUrl == null || !iconUrl.contains('%')) {
                return iconUrl
            }
            return when (valueType) {
                // toBoolean() is true only for "true", ignoring case. A null or any other text
                // gives "off", so "lamp_%.png" with "true" becomes "lamp_on.png".
                ValueType._bool -> iconUrl.replace("%", if (value != null && value.toBoolean()) "on" else "off")
                ValueType._int, ValueType._float -> {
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

        private fun textOfRange(list: List<String>?, value: String? = this.value): String? {
            if (list == null || value == null) {
                return null
            }
            return when (valueType) {
                // For booleans the list is indexed directly: 0 for false, 1 for true. It therefore
                // needs at least two entries.
                ValueType._bool -> list[if (value.toBoolean()) 1 else 0]
                ValueType._int, ValueType._float -> {
                    // With no ui.range the result is null, which lets getPrintableValue fall back
                    // to the raw value.
                    val index = ui?.range?.let { getRangeIndex(it, value.toDouble()) } ?: return null
                    list[index]
                }
                else -> null
            }
        }

        public fun getPrintableValue(value: String? = this.value): String {
            // Text from statusTextRange takes precedence over the raw value. Otherwise numbers get
            // the unit appended, so int "21" with unit "°C" prints "21°C".
            return textOfRange(ui?.statusTextRange, value) ?: when (valueType) {
                ValueType._int, ValueType._float -> value + (ui?.unit ?: "")
                else -> value ?: ""
            }
        }

        public fun formatHistoryValue(value: Int): String {
            return when (valueType) {
                // Boolean history is stored as 0/1 and turned into "true"/"false" first, so it
                // goes through the same text mapping as the live value.
                ValueType._bool -> getPrintableValue((value == 1).toString())
                else -> getPrintableValue(value.toString())
            }
        }
        //endregion

        //region Ui

        /**
         * @property access Endpoint's access mode. Indicates whether the endpoint is writable or not.
         * @property display Indicates how the endpoint should be treated by the interface (hint only).
         * @property iconUrl URL of the icon representing the endpoint. A '%' in it stands for a
         *                   value dependent part (see [Endpoint.iconUrl]).
         * @property unit Unit appended to the printable value of the endpoint.
         * @property range Value boundaries used to map a numeric value to an entry of
         *                 [statusTextRange].
         * @property colorRange An array that associates each value of the endpoint to a color.
         * @property iconColorRange An array that associates each value of the endpoint to an
         *                          icon color.
         * @property iconRange Value boundaries used to pick the icon in [iconUrl].
         * @property statusTextRange An array that associates each value of the endpoint to a
         *                           textual description.
         * @property valueColor Color of the value
         * @property textColor Color of the text
         * @property iconColor Color of the icon
         * @property description Description used to explain endpoint behavior
         */
        public data class Ui(
            val access: Access,
            val display: Display?,
            val iconUrl: String?,
            val unit: String?,
            val range: List<Double>?,
            val colorRange: List<String>?,
            val iconColorRange: List<String>?,
            val iconRange: List<Double>?,
            val statusTextRange: List<String>?,
            val valueColor: String?,
            val textColor: String?,
            val iconColor: String?,
            val description: String?
        ) : Parcelable {
            public enum class Access { r, w, rw }

            public enum class Display {
                text,
                icon,
                button,
                dial,
                slider,
                toggle,
                color,
                warning,
                cam,
                none,
                disk
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * The Ui write order must match the read order in CREATOR.createFromParcel.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    // Enums are stored by name and restored with valueOf, which throws
                    // IllegalArgumentException for an unknown name. Renaming a constant changes
                    // what is parceled.
                    writeString(access.name)

                    if (display == null) {
                        writeInt(0)
                    } else {
                        writeInt(1)
                        writeString(display.name)
                    }
                    writeString(iconUrl)
                    writeString(unit)

                    // Double lists are written as a presence flag, the size, then each element in
                    // order.
                    if (range == null) {
                        writeInt(0)
                    } else {
                        writeInt(1)
                        writeInt(range.size)
                        range.forEach { writeDouble(it) }
                    }
                    // writeStringList encodes null itself, and createStringArrayList returns null
                    // for it, so no presence flag is needed here.
                    writeStringList(colorRange)
                    writeStringList(iconColorRange)

                    if (iconRange == null) {
                        writeInt(0)
                    } else {
                        writeInt(1)
                        writeInt(iconRange.size)
                        iconRange.forEach { writeDouble(it) }
                    }
                    writeStringList(statusTextRange)
                    writeString(valueColor)
                    writeString(textColor)
                    writeString(iconColor)
                    writeString(description)
                }
            }

            public companion object CREATOR : Parcelable.Creator<Ui> {
                override fun createFromParcel(source: Parcel): Ui {
                    return Ui(
                        access = with(source) { Access.valueOf(readString()!!) },
                        display = with(source) { if (readInt() == 0) null else Display.valueOf(readString()!!) },
                        iconUrl = with(source) { readString() },
                        unit = with(source) { readString() },
                        range = with(source) {
                            if (readInt() == 0) null else {
                                // MutableList(readInt()) reads the size first, then exactly that
                                // many doubles, in order.
                                MutableList(readInt()) { readDouble() }
                            }
                        },
                        colorRange = with(source) { createStringArrayList() },
                        iconColorRange = with(source) { createStringArrayList() },
                        iconRange = with(source) {
                            if (readInt() == 0) null else {
                                MutableList(readInt()) { readDouble() }
                            }
                        },
                        statusTextRange = with(source) { createStringArrayList() },
                        valueColor = with(source) { readString() },
                        textColor = with(source) { readString() },
                        iconColor = with(source) { readString() },
                        description = with(source) { readString() }
                    )
                }

                override fun newArray(size: Int): Array<Ui?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Type of value held in the endpoint.
         */
        public enum class ValueType {
            /**
             * Gson maps the JSON value "bool" to _bool. Parceling uses the Kotlin name "_bool"
             * instead, through name and valueOf.
             */
            @SerializedName("bool")
            _bool,

            @SerializedName("int")
            _int,

            @SerializedName("float")
            _float,

            @SerializedName("void")
            _void,

            @SerializedName("string")
            _string
        }

        /**
         * Endpoint visibility
         */
        public enum class Visibility {
            internal,
            normal,
            dashboard
        }

        /**
         * Endpoint direction.
         */
        public enum class Type {
            signal,
            slot
        }
        //endregion

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The Endpoint write order must match the read order in CREATOR.createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(name)
                writeString(category)
                writeString(epType.name)

                if (history == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(history.size)
                    // LogEntry items are written inline with no per-item flag and are read back
                    // with LogEntry.CREATOR.
                    history.forEach { it.writeToParcel(dest, flags) }
                }
                writeLong(id)
                writeString(label)

                if (ui == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    // Ui is written inline after its flag, so its own field order becomes part of
                    // this layout.
                    ui.writeToParcel(dest, flags)
                }

                writeString(value)
                writeString(valueType.name)
                writeString(visibility.name)
            }
        }

        public companion object CREATOR : Parcelable.Creator<Endpoint> {
            override fun createFromParcel(source: Parcel): Endpoint {
                return Endpoint(
                    name = with(source) { readString()!! },
                    category = with(source) { readString()!! },
                    epType = with(source) { Type.valueOf(readString()!!) },
                    history = with(source) {
                        if (readInt() == 0) null else {
                            // This reads the count, then that many LogEntry records, each one a
                            // long followed by an int.
                            MutableList(readInt()) { LogEntry.CREATOR.createFromParcel(source) }
                        }
                    },
                    id = with(source) { readLong() },
                    label = with(source) { readString()!! },
                    ui = with(source) {
                        if (readInt() == 0) {
                            null
                        } else Ui.CREATOR.createFromParcel(source)
                    },
                    value = with(source) { readString() },
                    valueType = with(source) { ValueType.valueOf(readString()!!) },
                    visibility = with(source) { Visibility.valueOf(readString()!!) }
                )
            }

            override fun newArray(size: Int): Array<Endpoint?> {
                return arrayOfNulls(size)
            }
        }
    }

    public data class Link(
        val category: String,
        val id: Long,
        val label: String?,
        val linkId: Long,
        val name: String?,
        val status: Status?,
        val type: Type?
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The Link write order must match the read order in CREATOR.createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(category)
                writeLong(id)
                writeString(label)
                writeLong(linkId)
                writeString(name)

                if (status == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeString(status.name)
                }

                if (type == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    // Inside HomeNode, Type resolves to the node Type data class, not
                    // Endpoint.Type, so it is parceled as a nested object rather than by name.
                    type.writeToParcel(dest, flags)
                }
            }
        }

        public companion object CREATOR : Parcelable.Creator<Link> {
            override fun createFromParcel(source: Parcel): Link {
                return Link(
                    category = with(source) { readString()!! },
                    id = with(source) { readLong() },
                    label = with(source) { readString() },
                    linkId = with(source) { readLong() },
                    name = with(source) { readString() },
                    status = with(source) { if (readInt() == 0) null else Status.valueOf(readString()!!) },
                    type = with(source) {
                        if (readInt() == 0) {
                            null
                        } else Type.CREATOR.createFromParcel(source)
                    }
                )
            }

            override fun newArray(size: Int): Array<Link?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * @property abstract Defines whether it is an abstract node type or not.
     * @property generic Defines whether it is an generic node type or not.
     * @property icon Default icon URL for this type.
     * @property inherit Inherited node type (if any).
     * @property label A short description of the type.
     * @property name Node type's name.
     * @property physical Defines whether the node is physical or not.
     */
    public data class Type(
        val abstract: Boolean,
        val generic: Boolean,
        val icon: String?,
        val inherit: String?,
        val label: String?,
        val name: String,
        val physical: Boolean
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                // Booleans are written as 1/0 ints. The reader treats any nonzero value as true.
                writeInt(if (abstract) 1 else 0)
                writeInt(if (generic) 1 else 0)
                writeString(icon)
                writeString(inherit)
                writeString(label)
                writeString(name)
                writeInt(if (physical) 1 else 0)
            }
        }

        public companion object CREATOR : Parcelable.Creator<Type> {
            override fun createFromParcel(source: Parcel): Type {
                return Type(
                    abstract = with(source) { readInt() != 0 },
                    generic = with(source) { readInt() != 0 },
                    icon = with(source) { readString() },
                    inherit = with(source) { readString() },
                    label = with(source) { readString() },
                    name = with(source) { readString() }!!,
                    physical = with(source) { readInt() != 0 }
                )
            }

            override fun newArray(size: Int): Array<Type?> {
                return arrayOfNulls(size)
            }
        }
    }

    public enum class Status {
        active,
        disabled,
        unreachable,
        unpaired
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in exactly
     * this sequence. Adding, removing or reordering a write without the matching read shifts every
     * later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // Each nullable non-string field is preceded by a presence int: 0 means null and
            // nothing follows, 1 means the value follows.
            if (adapter == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(adapter)
            }
            writeString(category)
            writeLong(id)
            writeString(label)
            writeString(name)

            if (group == null) {
                writeInt(0)
            } else {
                writeInt(1)
                group.writeToParcel(dest, flags)
            }
            writeString(iconUrl)

            // The map is written as its entry count followed by key, value pairs in iteration
            // order.
            if (props == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(props.size)
                props.forEach {
                    writeString(it.key)
                    writeString(it.value)
                }
            }

            if (showEndpoints == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(showEndpoints.size)
                showEndpoints.forEach { it.writeToParcel(dest, flags) }
            }

            if (signalLinks == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(signalLinks.size)
                signalLinks.forEach { it.writeToParcel(dest, flags) }
            }

            if (slotLinks == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(slotLinks.size)
                slotLinks.forEach { it.writeToParcel(dest, flags) }
            }

            if (status == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(status.name)
            }
            // type is non-null, so it is written last with no presence flag and read back directly
            // by Type.CREATOR.
            type.writeToParcel(dest, flags)
        }
    }

    public companion object CREATOR : Parcelable.Creator<HomeNode> {
        public const val CATEGORY_ALARM = "alarm"
        public const val CATEGORY_CAMERA = "camera"
        public const val CATEGORY_KEYFOB = "kfb"
        public const val CATEGORY_PIR = "pir"
        public const val CATEGORY_DWS = "dws"
        /**
         * Reads must mirror writeToParcel step for step.
         */
        override fun createFromParcel(source: Parcel): HomeNode {
            return HomeNode(
                adapter = with(source) { if (readInt() == 0) null else readLong() },
                category = with(source) { readString() },
                id = with(source) { readLong() },
                label = with(source) { readString() },
                name = with(source) { readString() },
                group = with(source) { if (readInt() == 0) null else HomeGroup.CREATOR.createFromParcel(source) },
                iconUrl = with(source) { readString() },
                props = with(source) {
                    // A LinkedHashMap keeps the entries in the order they were written. The !!
                    // calls throw if a null string is read, which a Map<String, String> never
                    // writes.
                    if (readInt() == 0) null else {
                        val size = readInt()
                        val map = LinkedHashMap<String, String>(size)
                        repeat(size) {
                            map[readString()!!] = readString()!!
                        }
                        map
                    }
                },
                showEndpoints = with(source) {
                    if (readInt() == 0) null else {
                        // Endpoints are stored back to back with no per-item flag, so every
                        // element must be non-null.
                        MutableList(readInt()) { HomeNode.Endpoint.CREATOR.createFromParcel(source) }
                    }
                },
                signalLinks = with(source) {
                    if (readInt() == 0) null else {
                        MutableList(readInt()) { Link.CREATOR.createFromParcel(source) }
                    }
                },
                slotLinks = with(source) {
                    if (readInt() == 0) null else {
                        MutableList(readInt()) { Link.CREATOR.createFromParcel(source) }
                    }
                },
                status = with(source) { if (readInt() == 0) null else Status.valueOf(readString()!!) },
                type = with(source) { Type.CREATOR.createFromParcel(source) }
            )
        }

        override fun newArray(size: Int): Array<HomeNode?> {
            return arrayOfNulls(size)
        }
    }
}
