package stubs.server;

/** The server stand-in's routes for remittance, send money, bank transfer and bills. */
class TransferRoutes {
    static void register(Server server) {
    }
}
