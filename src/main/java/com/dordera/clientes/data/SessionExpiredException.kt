package com.dordera.clientes.data

/** The session could not be renewed: the stored tokens were already cleared. */
class SessionExpiredException : Exception("Sesión expirada")
