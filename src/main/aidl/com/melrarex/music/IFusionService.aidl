package com.melrarex.music;

/** FusionService's binder: the library scan into the extras database and the artwork fetch. */
interface IFusionService
{
    boolean isFetchAllRunning();
    boolean isExtrasUpdateRunning();
    void updateExtrasDatabase();
    void abortUpdateExtrasDatabase();
    void cancelFetchAll();
}
