package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

internal object DbTagValueStoreTableHelperCompanionDeleteMissingProvidersQueryNotInProvidersClosure : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = "?"
}
