package stubs.server;

/** The server stand-in's routes for drive and regular packages. */
class PackageRoutes {
    static void register(Server server) {
    }
}
