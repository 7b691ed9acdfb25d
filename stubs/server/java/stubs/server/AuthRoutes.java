package stubs.server;

/** The server stand-in's routes for ... */
class AuthRoutes {
    static void register(Server server) {
    }
}
