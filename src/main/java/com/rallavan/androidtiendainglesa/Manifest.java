package com.rallavan.androidtiendainglesa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permite enviar y recibir notificaciones GCM solo a mi aplicación
         */
        public static final String C2D_MESSAGE="com.rallavan.androidtiendainglesa.permission.C2D_MESSAGE";
    }
}
