package stubs.server;

/** The server stand-in's routes for ... */
class DepositRoutes {
    static void register(Server server) {
    }
}
