package fi.ralvarel.oviku;

/**
 * Runnable that calls onBackPressed on the fragment's activity.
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
        this.fragment.getActivity().onBackPressed();
    }
}
