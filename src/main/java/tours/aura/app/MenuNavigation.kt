package tours.aura.app

/**
 * id is not declared val, so the numbers cannot be read back from the constants.
 */
enum class MenuNavigation(id: Int) {
    HELP(1),
    LEGAL(2)
}
