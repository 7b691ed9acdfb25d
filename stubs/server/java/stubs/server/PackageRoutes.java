package stubs.server;

/** The server stand-in's routes for ... */
class PackageRoutes {
    static void register(Server server) {
    }
}
