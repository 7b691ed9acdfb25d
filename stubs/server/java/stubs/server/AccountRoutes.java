package stubs.server;

/** The server stand-in's routes for ... */
class AccountRoutes {
    static void register(Server server) {
    }
}
