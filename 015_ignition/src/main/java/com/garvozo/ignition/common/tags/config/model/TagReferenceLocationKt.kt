package com.garvozo.ignition.common.tags.config.model
