package com.garvozo.ignition.common
