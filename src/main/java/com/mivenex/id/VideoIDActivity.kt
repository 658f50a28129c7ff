package com.mivenex.id

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController

class VideoIDActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videoid)

        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        val navController = this.findNavController(R.id.navHostFragment)

        // Set the graph on the NavController with the arguments passed into this activity
        navController.setGraph(R.navigation.nav_graph, intent?.extras)

        // Assigned after setGraph so AppBarConfiguration reads the graph with its start
        // destination as top level.
        this.navController = navHostFragment.navController
        appBarConfiguration = AppBarConfiguration(this.navController.graph)
        setupActionBarWithNavController(this.navController, appBarConfiguration)
    }

    override fun onSupportNavigateUp(): Boolean {
        // navigateUp returns false at a top-level destination, which falls back to the default
        // activity behaviour.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deletes everything in cacheDir when this activity is destroyed for good; one recreated
        // for a configuration change goes on with the same files.
        if (!isChangingConfigurations) cacheDir.deleteRecursively()
    }
}
