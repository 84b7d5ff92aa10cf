package com.garvozo.ignition.drivers.omron.fins.requests
