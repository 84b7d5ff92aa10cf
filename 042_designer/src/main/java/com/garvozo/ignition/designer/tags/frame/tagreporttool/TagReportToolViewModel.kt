package com.garvozo.ignition.designer.tags.frame.tagreporttool
