/*
 * Qualifier annotations; Dagger matches a binding to an injection point only when both carry the
 * same one.
 */
package di

import javax.inject.Qualifier

/**
 * The qualifiers that AppModule's providers carry.
 */
@Qualifier
annotation class ProvidePreferenceStorage

@Qualifier
annotation class ProvideCryptoProvider

@Qualifier
annotation class RegisterLocationServiceReceiver

@Qualifier
annotation class RegisterPowerSaveModeReceiver

@Qualifier
annotation class SecureDatabase
