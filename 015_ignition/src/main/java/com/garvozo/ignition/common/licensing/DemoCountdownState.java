package com.garvozo.ignition.common.licensing;

/**
 * Whether the trial countdown applies to the running modules: to all of them, to some, or to none.
 */
public enum DemoCountdownState {
    AllInDemo,
    SomeInDemo,
    NoneInDemo
}
