package tours.aura.app.ui.beacon
