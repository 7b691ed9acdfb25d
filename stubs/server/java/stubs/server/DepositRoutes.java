package stubs.server;

/** The server stand-in's routes for adding money. */
class DepositRoutes {
    static void register(Server server) {
    }
}
