package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/** Tasas de cambio de la tienda; nada las lee aún, así que cualquier contenido se ignora. */
@Serializable
class RatesDto
