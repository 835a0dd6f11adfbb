package com.brivaria.gochat;

import android.view.View;
import android.view.ViewGroup;

/**
 * Complemento de menu Modificado el contenedor para hacerlo mas generico Con este es posible
 * utilizar cualquier view como layer bottom y top
 */

public interface MenuContainer {

    /**
     * Establece la vista que contiene el menu ha crear
     * 
     * @param pMenu
     *            View que contiene el menu
     */
    void setMenu(View pMenu);

    /**
     * Retorna la vista que define el menu
     * 
     * @return View vista correspondiente al menu
     */
    View getMenu();

    /**
     * Establece la vista donde se encuentra el container del siguiente menu ha crear o usar
     * 
     * @param pNextFrame
     *            View con el container del siguiente layer
     */
    void setContainer(ViewGroup pNextFrame);

    /**
     * Retorna la vista que contiene el container del siguiente layer o menu ha crear
     * 
     * @return View con el container del siguiente layer o menu
     */
    ViewGroup getContainer();

    /**
     * Establece la vista que ira bajo el menu para crear un layer extra
     * 
     * @param pLastFrame
     *            View con el registro del layer que ira bajo el menu
     */
    void setLastFrame(View pLastFrame);

    /**
     * Reotrna la vista que contiene el layer que ira bajo el menu
     * 
     * @return View con el layer inferior
     */
    View getLastFrame();

    /**
     * Indica si el menu se esta ocultando
     */
    public void setIsHidingMenu(boolean currentStatus);
}
