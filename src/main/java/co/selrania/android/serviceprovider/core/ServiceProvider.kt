package co.selrania.android.serviceprovider.core

/**
 * The app's service registry: the Application registers one instance per service type at start,
 * and callers look it up by that type.
 */
object ServiceProvider {
    private val services = HashMap<Class<*>, IService>()

    @JvmStatic
    fun <T : IService> register(type: Class<T>, service: T) {
        services[type] = service
    }

    @JvmStatic
    fun <T : IService> get(type: Class<T>): T {
        return type.cast(services[type] ?: throw IllegalStateException("No service registered for " + type.name))
    }
}
