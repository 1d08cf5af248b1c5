package com.dordera.clientes

import android.app.Application

/** Crea el único [AppContainer] de la app. */
class DorderaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
