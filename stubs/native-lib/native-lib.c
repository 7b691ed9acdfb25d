/*
 * Stand-in for the app's native library "native-lib", which hides the service's addresses.
 * Each native method returns "host:port:/route", where host:port is the Java system property
 * userapp.server (this machine's server stand-in, stubs/server) and the route is "/" plus the
 * method's own name. icon() returns host:port alone; keys() returns two placeholder parts.
 */
#include <jni.h>
#include <stdio.h>

static jstring address(JNIEnv *env, const char *route) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring server = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "userapp.server"), (*env)->NewStringUTF(env, "127.0.0.1:8080"));
    const char *hostPort = (*env)->GetStringUTFChars(env, server, NULL);
    char text[512];
    snprintf(text, sizeof text, "%s%s", hostPort, route);
    (*env)->ReleaseStringUTFChars(env, server, hostPort);
    return (*env)->NewStringUTF(env, text);
}

#define ROUTE(owner, name) JNIEXPORT jstring JNICALL \
    Java_com_cylarix_userapp_##owner##_##name(JNIEnv *env, jobject self) { return address(env, ":/" #name); }
#define HOST(owner, name) JNIEXPORT jstring JNICALL \
    Java_com_cylarix_userapp_##owner##_##name(JNIEnv *env, jobject self) { return address(env, ""); }

ROUTE(SplashActivity, splashData)
JNIEXPORT jstring JNICALL Java_com_cylarix_userapp_SplashActivity_keys(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "app-secret-placeholder:secret-key-placeholder");
}
ROUTE(MainActivity, extras)
ROUTE(MainActivity, token)
ROUTE(auth_RegisterActivity, register)
ROUTE(auth_LoginActivity, login)
ROUTE(auth_ForgotActivity, sendOtp)
ROUTE(auth_VerifyActivity, verify)
ROUTE(auth_ChangePasswordActivity, resetPassword)
ROUTE(auth_PInActivity, getPin)
ROUTE(auth_PInActivity, accountInfo)
HOST(auth_PInActivity, icon)
ROUTE(fragments_DashboardFragment, data)
ROUTE(fragments_DashboardFragment, safeLogout)
HOST(fragments_DashboardFragment, icon)
ROUTE(drive_Robi, loadPackages)
ROUTE(drive_Grammen, loadPackages)
ROUTE(drive_Banglalink, loadPackages)
ROUTE(drive_Airtel, loadPackages)
ROUTE(extras_DrivePurchase, data)
ROUTE(extras_DrivePurchase, drivePurchase)
ROUTE(addmoney_AutoAddMoney, autoAddMoney)
ROUTE(addmoney_AutoAddMoney, getKey)
ROUTE(addmoney_AddMoney, mobileGateways)
ROUTE(addmoney_AddmoneyActivity, mBankAddMoneyRequest)
ROUTE(addmoney_ManualAddMoney, bankGateways)
ROUTE(addmoney_BankGatewayActivity, bankAddMoneyRequest)
ROUTE(screens_MobileBanking, mBankTransfer)
ROUTE(screens_Recharge, rechargeRequest)
ROUTE(screens_GlobalRecharge, loadRecharges)
ROUTE(screens_GlobalRecharge, globalTopupRequest)
ROUTE(screens_GlobalBankingActivity, loadGlobalBanking)
ROUTE(screens_GlobalBankingActivity, globalBankingRequest)
ROUTE(screens_RemittanceActivity, loadRemittance)
ROUTE(screens_RemittanceActivity, sendRemittance)
ROUTE(screens_SendMoney, sendMoney)
ROUTE(screens_BankTransfer, loadBanks)
ROUTE(screens_BankTransfer, bankTransfer)
ROUTE(screens_PayBill, billing)
ROUTE(screens_PayBill, billPay)
ROUTE(screens_AddUser, createAccountTwo)
ROUTE(screens_MyUser, myUsers)
ROUTE(screens_History, histories)
ROUTE(screens_Profile, loadProfile)
ROUTE(screens_Profile, updateData)
ROUTE(screens_Profile, changePin)
ROUTE(screens_Profile, changePassword)
ROUTE(screens_Complain, getSupport)
