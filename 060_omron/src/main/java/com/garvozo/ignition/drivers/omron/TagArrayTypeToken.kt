package com.garvozo.ignition.drivers.omron

import com.google.gson.reflect.TypeToken
import com.garvozo.ignition.drivers.omron.fins.util.tags.Tag

/** The type an import body is read as: an array of tags. */
internal class TagArrayTypeToken : TypeToken<Array<Tag>>()
