/*
 * Carries a snapshot of an LTE link's status through Android Parcels: whether it is enabled, its
 * state-machine and connection states, IP addressing, radio bands, SIM lock counters and the LTE
 * and xDSL tunnel rates. Each class writes its fields in declaration order, and its CREATOR reads
 * them back in that same order. A parent calls each child's writeToParcel and
 * CREATOR.createFromParcel directly, so the whole tree becomes one flat run of ints and strings
 * with no type names, null markers or lengths, apart from the band count. Any change to one writer
 * must be matched in the paired reader, or every field after it is read from the wrong position.
 */
package fr.evlevel.android.fbxosapi.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Root of the tree; its writeToParcel and CREATOR fix the top-level order: enabled, fsmState,
 * network, radio, sim, state, tunnel.
 */
data class LteConfiguration(
    val enabled: Boolean,
    val fsmState: FsmState,
    val network: Network,
    val radio: Radio,
    val sim: Sim,
    val state: State,
    val tunnel: Tunnel,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans travel as ints. The reader maps any nonzero value to true, so 1 and 0
        // round-trip exactly.
        dest.writeInt(if (this.enabled)1 else 0)
        // Enums are written by constant name. On reading, valueOf throws IllegalArgumentException
        // if the name matches no constant, so renaming a constant changes what is written.
        dest.writeString(this.fsmState.name)
        // The child is written inline rather than through writeParcelable, so no class name or
        // null flag precedes it. Reading must call Network.createFromParcel at exactly this point.
        this.network.writeToParcel(dest, flags)
        this.radio.writeToParcel(dest, flags)
        this.sim.writeToParcel(dest, flags)
        dest.writeString(this.state.name)
        this.tunnel.writeToParcel(dest, flags)
    }

    /**
     * Zero means none of these objects puts file descriptors into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The lowercase, underscored constant names are the parcelled form of this enum, so they are
     * part of the layout.
     */
    enum class FsmState {
        reinit,
        retry,
        wait_retry,
        wait_enabled,
        wait_usb_netdev,
        wait_usb_ttydev,
        wait_modem_ready,
        wait_sim_presence,
        wait_manual_unlock,
        poll_network,
    }

    /**
     * Kept apart from FsmState and written in its own slot after the SIM block; the same by-name
     * rule applies.
     */
    enum class State {
        stopped,
        not_detected,
        starting,
        disabled,
        no_sim,
        pin_locked,
        puk_locked,
        waiting_radio,
        waiting_network,
        connected,
    }

    /**
     * Flat block of two flags, six strings and a final flag, read back by its CREATOR in that
     * order.
     */
    data class Network(
        val hasIpv4: Boolean,
        val hasIpv6: Boolean,
        val ipv4: String,
        val ipv4Dns: String,
        val ipv4Netmask: String,
        val ipv6: String,
        val ipv6Dns: String,
        val ipv6Netmask: String,
        val pdnUp: Boolean,
    ) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (this.hasIpv4)1 else 0)
            dest.writeInt(if (this.hasIpv6)1 else 0)
            // All six strings are non-null Kotlin types, so no null is written; the reader's !!
            // relies on this and throws on a null string.
            dest.writeString(this.ipv4)
            dest.writeString(this.ipv4Dns)
            dest.writeString(this.ipv4Netmask)
            dest.writeString(this.ipv6)
            dest.writeString(this.ipv6Dns)
            dest.writeString(this.ipv6Netmask)
            dest.writeInt(if (this.pdnUp)1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Network> {
            override fun createFromParcel(parcel: Parcel): Network {
                // Argument order mirrors writeToParcel field for field; the named arguments do not
                // change the read order, which follows their textual order.
                return Network(
                    hasIpv4 = parcel.readInt() != 0,
                    hasIpv6 = parcel.readInt() != 0,
                    ipv4 = parcel.readString()!!,
                    ipv4Dns = parcel.readString()!!,
                    ipv4Netmask = parcel.readString()!!,
                    ipv6 = parcel.readString()!!,
                    ipv6Dns = parcel.readString()!!,
                    ipv6Netmask = parcel.readString()!!,
                    pdnUp = parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<Network?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The only class with a variable-length part: the band list sits between the associated flag
     * and plmn.
     */
    data class Radio(
        val associated: Boolean,
        val bands: List<Band>,
        val plmn: Int,
        val signalLevel: Int,
        val ueActive: Boolean,
    ) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (this.associated)1 else 0)
            // The count goes before the items so the reader knows how many Band blocks to consume.
            // For two bands this writes 2 and then 7 ints per band, 15 ints in all; an empty list
            // writes just 0.
            dest.writeInt(this.bands.size)
            this.bands.forEach {
                it.writeToParcel(dest, flags)
            }
            // Fields after the list are read only after every band, so the count must equal the
            // number of bands actually written.
            dest.writeInt(this.plmn)
            dest.writeInt(this.signalLevel)
            dest.writeInt(if (this.ueActive)1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Radio> {
            override fun createFromParcel(parcel: Parcel): Radio {
                return Radio(
                    associated = parcel.readInt() != 0,
                    bands = List(parcel.readInt()) {
                        Band.createFromParcel(parcel)
                    },
                    plmn = parcel.readInt(),
                    signalLevel = parcel.readInt(),
                    ueActive = parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<Radio?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Fixed block of seven ints, with enabled stored as 0 or 1, so every band uses the same
         * number of slots.
         */
        data class Band(
            val band: Int,
            val bandwidth: Int,
            val enabled: Boolean,
            val pci: Int,
            val rsrp: Int,
            val rsrq: Int,
            val rssi: Int,
        ) : Parcelable {
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(this.band)
                dest.writeInt(this.bandwidth)
                dest.writeInt(if (this.enabled)1 else 0)
                dest.writeInt(this.pci)
                dest.writeInt(this.rsrp)
                dest.writeInt(this.rsrq)
                dest.writeInt(this.rssi)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Band> {
                override fun createFromParcel(parcel: Parcel): Band {
                    return Band(
                        band = parcel.readInt(),
                        bandwidth = parcel.readInt(),
                        enabled = parcel.readInt() != 0,
                        pci = parcel.readInt(),
                        rsrp = parcel.readInt(),
                        rsrq = parcel.readInt(),
                        rssi = parcel.readInt(),
                    )
                }

                override fun newArray(size: Int): Array<Band?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The string iccid comes first, then three flags and two counters interleaved as written; the
     * reader follows the same interleaving.
     */
    data class Sim(
        val iccid: String,
        val pinLocked: Boolean,
        val pinRemaining: Int,
        val present: Boolean,
        val pukLocked: Boolean,
        val pukRemaining: Int,
    ) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(this.iccid)
            dest.writeInt(if (this.pinLocked)1 else 0)
            dest.writeInt(this.pinRemaining)
            dest.writeInt(if (this.present)1 else 0)
            dest.writeInt(if (this.pukLocked)1 else 0)
            dest.writeInt(this.pukRemaining)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Sim> {
            override fun createFromParcel(parcel: Parcel): Sim {
                return Sim(
                    iccid = parcel.readString()!!,
                    pinLocked = parcel.readInt() != 0,
                    pinRemaining = parcel.readInt(),
                    present = parcel.readInt() != 0,
                    pukLocked = parcel.readInt() != 0,
                    pukRemaining = parcel.readInt(),
                )
            }

            override fun newArray(size: Int): Array<Sim?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Two fixed-size blocks back to back, LTE first, with no separator between them.
     */
    data class Tunnel(
        val lte: Lte,
        val xdsl: Xdsl,
    ) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Lte and Xdsl have identical layouts, so swapping their order in only the writer or
            // only the reader raises no error but silently exchanges the two links' values.
            this.lte.writeToParcel(dest, flags)
            this.xdsl.writeToParcel(dest, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Seven ints: the connected flag, then three rx rates and three tx rates.
         */
        data class Lte(
            val connected: Boolean,
            val rxFlowsRate: Int,
            val rxMaxRate: Int,
            val rxUsedRate: Int,
            val txFlowsRate: Int,
            val txMaxRate: Int,
            val txUsedRate: Int,
        ) : Parcelable {
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(if (this.connected)1 else 0)
                dest.writeInt(this.rxFlowsRate)
                dest.writeInt(this.rxMaxRate)
                dest.writeInt(this.rxUsedRate)
                dest.writeInt(this.txFlowsRate)
                dest.writeInt(this.txMaxRate)
                dest.writeInt(this.txUsedRate)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Lte> {
                override fun createFromParcel(parcel: Parcel): Lte {
                    return Lte(
                        connected = parcel.readInt() != 0,
                        rxFlowsRate = parcel.readInt(),
                        rxMaxRate = parcel.readInt(),
                        rxUsedRate = parcel.readInt(),
                        txFlowsRate = parcel.readInt(),
                        txMaxRate = parcel.readInt(),
                        txUsedRate = parcel.readInt(),
                    )
                }

                override fun newArray(size: Int): Array<Lte?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Same seven-int layout as Lte; the two are kept as separate types although their fields
         * match.
         */
        data class Xdsl(
            val connected: Boolean,
            val rxFlowsRate: Int,
            val rxMaxRate: Int,
            val rxUsedRate: Int,
            val txFlowsRate: Int,
            val txMaxRate: Int,
            val txUsedRate: Int,
        ) : Parcelable {
            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(if (this.connected)1 else 0)
                dest.writeInt(this.rxFlowsRate)
                dest.writeInt(this.rxMaxRate)
                dest.writeInt(this.rxUsedRate)
                dest.writeInt(this.txFlowsRate)
                dest.writeInt(this.txMaxRate)
                dest.writeInt(this.txUsedRate)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Xdsl> {
                override fun createFromParcel(parcel: Parcel): Xdsl {
                    return Xdsl(
                        connected = parcel.readInt() != 0,
                        rxFlowsRate = parcel.readInt(),
                        rxMaxRate = parcel.readInt(),
                        rxUsedRate = parcel.readInt(),
                        txFlowsRate = parcel.readInt(),
                        txMaxRate = parcel.readInt(),
                        txUsedRate = parcel.readInt(),
                    )
                }

                override fun newArray(size: Int): Array<Xdsl?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Reads lte then xdsl, matching the writer's order.
         */
        companion object CREATOR : Parcelable.Creator<Tunnel> {
            override fun createFromParcel(parcel: Parcel): Tunnel {
                return Tunnel(
                    lte = Lte.createFromParcel(parcel),
                    xdsl = Xdsl.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<Tunnel?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that the Parcelable contract
     * looks up when rebuilding this class from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<LteConfiguration> {
        override fun createFromParcel(parcel: Parcel): LteConfiguration {
            // The only place the two enums are rebuilt. Each read here consumes exactly what the
            // matching write produced, including the whole nested Radio band list.
            return LteConfiguration(
                enabled = parcel.readInt() != 0,
                fsmState = FsmState.valueOf(parcel.readString()!!),
                network = Network.createFromParcel(parcel),
                radio = Radio.createFromParcel(parcel),
                sim = Sim.createFromParcel(parcel),
                state = State.valueOf(parcel.readString()!!),
                tunnel = Tunnel.createFromParcel(parcel),
            )
        }

        /**
         * Returns an all-null array of the requested size for the framework to fill; the same
         * holds for each nested newArray.
         */
        override fun newArray(size: Int): Array<LteConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
