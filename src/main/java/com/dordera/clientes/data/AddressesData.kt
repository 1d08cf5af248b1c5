/*
 * Serializable wrapper for a list of addresses; a missing items field decodes as an empty list.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class AddressesData(val items: List<AddressDto> = emptyList())
