package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.command.CommandFragment

/** One bottom tab of the main screen: title (R.string), position, icons (R.drawable) and its fragment. */
class TabIndex(val title: Int, val position: Int, val icon: Int, val iconOn: Int, val fragment: CommandFragment)
