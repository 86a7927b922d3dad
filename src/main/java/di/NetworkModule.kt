/*
 * Builds the HTTP stack for TrackerApi: an OkHttp client with 60-second connect, write and read
 * timeouts and a header-adding interceptor, wrapped in Retrofit at LocationConstants' base URL.
 * Nothing here is scoped, so each TrackerApi injection builds a new client and Retrofit instance.
 */
package di

import api.LocationConstants
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import transmission.TrackerApi

@Module
class NetworkModule {
	/**
	 * Adds the X-Content-Encoding header to every request. The request body itself is passed on
	 * unchanged.
	 */
	private fun provideGzipInterceptor(): Interceptor {
		return Interceptor { chain ->
			chain.proceed(chain.request().newBuilder()
				.addHeader("X-Content-Encoding", "gzip")
				.build())
		}
	}

	@Provides
	fun provideHttpClient(): OkHttpClient {
		val interceptor = provideGzipInterceptor()
		return OkHttpClient.Builder()
			.connectTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.addInterceptor(interceptor)
			.build()
	}

	@Provides
	fun provideTrackerApi(): TrackerApi {
		return buildRetrofit().create(TrackerApi::class.java)
	}

	private fun buildRetrofit(): Retrofit {
		// Calls provideHttpClient directly rather than having it injected, so this Retrofit always
		// gets a freshly built client.
		val httpClient = provideHttpClient()
		return Retrofit.Builder()
			.baseUrl(LocationConstants.instance.apiBaseUrl())
			.client(httpClient)
			.build()
	}

	companion object
}
