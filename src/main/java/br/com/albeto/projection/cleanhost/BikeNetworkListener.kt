/*
 * Receives an available network and the outcome of a bike search.
 */
package br.com.albeto.projection.cleanhost

import android.net.Network

interface BikeNetworkListener {
    fun onNetwork(network: Network)

    fun onSearchResult(found: Boolean)
}
