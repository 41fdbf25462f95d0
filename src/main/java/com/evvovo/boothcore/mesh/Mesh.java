/*
 * Plain holder for the vertex array that SceneMesh.build fills and that its handles then move in
 * place.
 */
package com.evvovo.boothcore.mesh;

/** The grid's vertices: interleaved x,y pairs, row-major. */
public class Mesh {
    public float[] vertices;
}
