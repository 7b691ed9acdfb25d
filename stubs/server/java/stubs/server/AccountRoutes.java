package stubs.server;

/** The server stand-in's routes for sub-users, history, profile and support. */
class AccountRoutes {
    static void register(Server server) {
    }
}
