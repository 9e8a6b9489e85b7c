/** Real graphics for every test, so that a picked picture keeps its pixels on its way. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.iot.tn;

import org.robolectric.annotation.GraphicsMode;
