package stubs.server;

/** The server stand-in's routes for ... */
class TransferRoutes {
    static void register(Server server) {
    }
}
