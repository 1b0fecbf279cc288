/*
 * Declares a mesh type that adds nothing to ZMesh.
 */
package com.velrovio.steamballengine;

import com.velrovio.Lib3D.ZMesh;

public class LevelStaticMesh extends ZMesh {
}
