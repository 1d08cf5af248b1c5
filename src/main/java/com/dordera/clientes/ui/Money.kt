package com.dordera.clientes.ui

import java.util.Locale

/** Precio en dólares con dos decimales, p. ej. "$5.00". */
fun usd(value: Double): String = String.format(Locale.US, "$%.2f", value)

/** Precio en bolívares con dos decimales, p. ej. "Bs 182.50". */
fun bs(value: Double): String = String.format(Locale.US, "Bs %.2f", value)
