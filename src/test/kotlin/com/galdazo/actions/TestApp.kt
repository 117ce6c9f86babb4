/*
 * Application class for the tests that puts its own WorkManager in place before App.onCreate runs.
 * Both executors run each task at once on the calling thread, so work is done by the time
 * enqueuing returns and the tests need not wait for it.
 */
package com.galdazo.actions

import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor

/**
 * Robolectric's application for every test and the start command (found by its name, Test + App).
 * It does the host's part that Robolectric leaves out before App starts: WorkManager's manifest
 * initializer, here with synchronous executors and an in-memory database, fresh for every test.
 */
class TestApp : App() {
    override fun onCreate() {
        val synchronous = Executor { it.run() }
        val configuration = Configuration.Builder().setExecutor(synchronous).setTaskExecutor(synchronous).build()
        // WorkManager.initialize refuses a second call in the same JVM, so each test sets its own instance.
        WorkManagerImpl.setDelegate(WorkManagerImpl(this, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
        // Called only after the delegate is set, so any work that App schedules as it starts goes
        // to this instance.
        super.onCreate()
    }
}
