package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un producto del catálogo. */
@Serializable
data class ProductDto(
    val id: Int,
    val name: String,
    @SerialName("image_url")  val imageUrl: String  = "",
    @SerialName("price_usd")  val priceUsd: Double  = 0.0,
    @SerialName("price_bs")   val priceBs:  Double  = 0.0,
    @SerialName("price_cop")  val priceCop: Double  = 0.0,
    val stock: Int             = 0,
    @SerialName("in_stock")   val inStock: Boolean  = true,
    @SerialName("pack_size")  val packSize: Int     = 1,
    val bulk: Boolean          = false,
    @SerialName("category_id")   val categoryId: Int?    = null,
    @SerialName("category_name") val categoryName: String = "",
    @SerialName("store_id")          val storeId: Int     = 0,
    @SerialName("store_slug")        val storeSlug: String = "",
    @SerialName("store_name")        val storeName: String = "",
    @SerialName("branch_id")         val branchId: Int    = 0,
)
