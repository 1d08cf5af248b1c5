package com.dordera.clientes.data

/** Carga los datos de una tienda y su catálogo. Fina capa sobre [ApiClient]. */
class StoreRepository(private val api: ApiClient) {
    /**
     * Each call goes straight to the API; this class caches nothing.
     */
    suspend fun store(slug: String): StoreData = api.store(slug)

    /** Pide los productos en páginas de 20. */
    suspend fun products(
        slug: String, page: Int, category: Int? = null, query: String = ""
    ): ProductsData = api.products(slug, page, 20, category, query)

    suspend fun geo(): GeoData = api.geo()
}
