package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/** Datos geográficos agrupados por estado. */
@Serializable
data class GeoData(val states: Map<String, List<String>> = emptyMap())
