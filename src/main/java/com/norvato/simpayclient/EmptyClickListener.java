/*
 * Dialog button listener whose onClick does nothing, so pressing the button just closes the
 * dialog.
 */
package com.norvato.simpayclient;

import android.content.DialogInterface;

final class EmptyClickListener
  implements DialogInterface.OnClickListener
{
  EmptyClickListener(SimPayPanel panel)
  {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
