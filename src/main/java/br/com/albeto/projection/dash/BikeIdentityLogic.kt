/*
 * Works out which bike a connection session belongs to and keeps the list of remembered bikes
 * without changing it in place. merge builds up session fields over several updates. find looks a
 * bike up by serial, then carHuid, then SSID. register either updates the matching entry or adds a
 * new one. It returns the new list together with the stored bike.
 */
package br.com.albeto.projection.dash

object BikeIdentityLogic {

    /**
     * Blank strings and the literal "<unknown ssid>" both become null, so later null checks treat
     * them as absent; for example " ab " becomes "ab".
     */
    fun clean(s: String?): String? =
        s?.trim()?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }

    /**
     * The id prefers sn, then carHuid, then ssid; for example sn " " with carHuid "X1" gives "X1".
     */
    fun idOf(sn: String?, carHuid: String?, ssid: String?): String? =
        clean(sn) ?: clean(carHuid) ?: clean(ssid)

    /**
     * The fields of b are cleaned first, dropping blank strings and sizes of zero or less. They
     * are then laid over a, so a non-null new value wins and a null keeps the earlier one.
     */
    fun merge(a: SessionFields?, b: SessionFields): SessionFields {
        val n = SessionFields(
            carHuid = clean(b.carHuid),
            sn = clean(b.sn),
            huName = clean(b.huName),
            width = b.width?.takeIf { it > 0 },
            height = b.height?.takeIf { it > 0 },
            ssid = clean(b.ssid),
        )
        if (a == null) return n
        // A conflicting identity means a different bike: start over with the new fields.
        if (a.carHuid != null && n.carHuid != null && a.carHuid != n.carHuid) return n
        if (a.sn != null && n.sn != null && a.sn != n.sn) return n
        return SessionFields(
            carHuid = n.carHuid ?: a.carHuid,
            sn = n.sn ?: a.sn,
            huName = n.huName ?: a.huName,
            width = n.width ?: a.width,
            height = n.height ?: a.height,
            ssid = n.ssid ?: a.ssid,
        )
    }

    /**
     * sn is checked against both sn and id, then carHuid the same way, and the first match in list
     * order wins. The SSID step below compares ids only.
     */
    fun find(list: List<SeenBike>, c: SessionFields): SeenBike? {
        if (c.sn != null) list.firstOrNull { it.sn == c.sn || it.id == c.sn }?.let { return it }
        if (c.carHuid != null) list.firstOrNull { it.carHuid == c.carHuid || it.id == c.carHuid }
            ?.let { return it }
        // The SSID alone is only trusted when no stronger identifier is known.
        if (c.sn == null && c.carHuid == null && c.ssid != null)
            list.firstOrNull { it.id == c.ssid }?.let { return it }
        return null
    }

    /**
     * A candidate is ready when the bike is already known, or when it can form an id and has
     * either sn or a width. An SSID-only candidate with no width is not ready.
     */
    fun isReady(list: List<SeenBike>, c: SessionFields): Boolean =
        find(list, c) != null || (idOf(c.sn, c.carHuid, c.ssid) != null && (c.sn != null || c.width != null))

    /**
     * Returns null only when the bike is unknown and no id can be formed. A known entry keeps its
     * id and firstSeen, and lastSeen never moves back: with now 100 and lastSeen 150 it stays 150.
     */
    fun register(
        list: List<SeenBike>, c: SessionFields, now: Long, btAddress: String?,
    ): Pair<List<SeenBike>, SeenBike>? {
        val bt = clean(btAddress)
        val bike = find(list, c)

        val merged = if (bike != null) {
            bike.copy(
                huName = c.huName ?: bike.huName,
                carHuid = c.carHuid ?: bike.carHuid,
                sn = c.sn ?: bike.sn,
                ssid = c.ssid ?: bike.ssid,
                width = c.width ?: bike.width,
                height = c.height ?: bike.height,
                lastSeen = maxOf(now, bike.lastSeen),
                btAddress = bt ?: bike.btAddress,
            )
        } else {
            val newId = idOf(c.sn, c.carHuid, c.ssid) ?: return null
            SeenBike(
                id = newId,
                huName = c.huName,
                carHuid = c.carHuid,
                sn = c.sn,
                ssid = c.ssid,
                width = c.width,
                height = c.height,
                firstSeen = now,
                lastSeen = now,
                btAddress = bt,
            )
        }

        // Removing by id and then appending puts the registered bike last, while the other entries
        // keep their order.
        val without = list.filter { it.id != merged.id }
        // A Bluetooth address belongs to one bike only; clear it from any other entry.
        val transferred = without.map { b ->
            if (bt != null && b.btAddress.equals(bt, ignoreCase = true)) b.copy(btAddress = null) else b
        }
        return (transferred + merged) to merged
    }

    /**
     * The match ignores case, so "aa:bb" finds an entry stored as "AA:BB". A blank address returns
     * null without searching.
     */
    fun byBtAddress(list: List<SeenBike>, address: String?): SeenBike? {
        val bt = clean(address) ?: return null
        return list.firstOrNull { it.btAddress.equals(bt, ignoreCase = true) }
    }
}
