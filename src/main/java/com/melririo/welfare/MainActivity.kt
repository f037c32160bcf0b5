package com.melririo.welfare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.melririo.welfare.ui.AppViewModel
import com.melririo.welfare.ui.theme.MelririoWelfareTheme

class MainActivity : ComponentActivity() {
    private val welfare get() = application as WelfareApp
    private val vm: AppViewModel by viewModels { AppViewModel.factory(welfare) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MelririoWelfareTheme {
                Root(vm, welfare)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.onResume()
    }
}
