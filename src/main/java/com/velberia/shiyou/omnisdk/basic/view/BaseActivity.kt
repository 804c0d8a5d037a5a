package com.velberia.shiyou.omnisdk.basic.view

import androidx.appcompat.app.AppCompatActivity

// SDK 自有界面的基类
open class BaseActivity : AppCompatActivity()
