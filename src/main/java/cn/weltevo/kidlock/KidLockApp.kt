/*
 * Sets up Store with the application before any component runs.
 */
package cn.weltevo.kidlock

import android.app.Application

class KidLockApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
    }
}
