package co.selrania.android.serviceprovider.core

/**
 * Marks a service that the application registers in [ServiceProvider].
 */
interface IService
