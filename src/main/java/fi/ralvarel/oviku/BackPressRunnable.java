package fi.ralvarel.oviku;

/**
 * Runnable that calls onBackPressed on the fragment's j() result.
 */
final class BackPressRunnable implements Runnable
{
    final UpdateFragment fragment;

    BackPressRunnable(UpdateFragment mUpdateFragment)
    {
        this.fragment = mUpdateFragment;
    }

    @Override
    public final void run()
    {
        this.fragment.j().onBackPressed();
    }
}
